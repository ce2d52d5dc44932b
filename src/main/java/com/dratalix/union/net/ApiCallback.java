/*
 * Turns the raw string reply from HttpClient into a typed result. onSuccess parses the JSON and
 * treats any "code" other than 1 as a server error; otherwise it builds a new T by reflection,
 * fills it from "data" and passes it to handleData. Parse failures, reflection failures and
 * transport errors from onError all go to handleError.
 */
package com.dratalix.union.net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCallback<T extends ApiCallback.DataParser> implements HttpClient.Callback {
    /**
     * Used only for newInstance, so T needs an accessible no-argument constructor.
     */
    private Class<T> dataClass;

    public ApiCallback(Class<T> dataClass) {
        this.dataClass = dataClass;
    }

    @Override
    public final void onSuccess(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code != 1) {
                ErrorResult errorResult = new ErrorResult();
                errorResult.setCode(code);
                errorResult.setMessage(jsonObject.optString("msg"));
                handleError(errorResult);
                return;
            }
            T data = dataClass.newInstance();
            JSONObject json = jsonObject.optJSONObject("data");
            // A missing or non-object "data" becomes an empty object, so parse never receives
            // null.
            if (json == null) json = new JSONObject();
            data.parse(json);
            // Exceptions from handleData are only printed, so a reply that was already accepted
            // never turns into an error.
            try {
                handleData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorResult errorResult = new ErrorResult();
            // -2 means the reply could not be parsed or had no "code"; -3 covers anything else,
            // such as newInstance failing.
            if (e instanceof JSONException) {
                errorResult.setCode(-2);
            } else {
                errorResult.setCode(-3);
            }
            handleError(errorResult);
        }
    }

    @Override
    public final void onError(ErrorResult result) {
        handleError(result);
    }

    protected abstract void handleData(T data);

    protected abstract void handleError(ErrorResult result);

    public interface DataParser {
        void parse(JSONObject data);
    }
}
