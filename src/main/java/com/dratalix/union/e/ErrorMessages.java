package com.dratalix.union.e;

/**
 * The player-facing messages of the SDK's own error codes.
 */
public class ErrorMessages {
    public static String getMessage(int code) {
        switch (code) {
            case -1:
                return "网络不可用,请检查网络设置";
            case -2:
                return "数据解析错误";
            case -3:
                return "请求失败";
            case -4:
                return "没有可用的服务器地址";
            default:
                return "未知错误";
        }
    }
}
