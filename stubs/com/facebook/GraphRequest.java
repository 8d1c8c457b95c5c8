// Stand-in for the Facebook SDK's Graph API request, whose server can't be had here: executing it posts nothing and answers a POST with a new object id.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

public class GraphRequest {
    private static final AtomicLong sNextId = new AtomicLong(1);

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, File image,
                                                     String caption, Bundle params, Callback callback)
            throws FileNotFoundException {
        if (!image.isFile()) {
            throw new FileNotFoundException(image.getPath());
        }
        // The SDK adds the image to the request's parameters; this stub leaves the image out.
        Bundle parameters = params == null ? new Bundle() : new Bundle(params);
        parameters.putString("caption", caption);
        return new GraphRequest(accessToken, graphPath == null ? "me/photos" : graphPath, parameters, HttpMethod.POST, callback);
    }

    public GraphResponse executeAndWait() {
        JSONObject json = new JSONObject();
        // A GET returns an empty JSON object here, where the SDK returns what the Graph API sends.
        if (mHttpMethod == HttpMethod.POST) {
            try {
                json.put("id", String.valueOf(sNextId.getAndIncrement()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        GraphResponse response = new GraphResponse(json);
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }
}
