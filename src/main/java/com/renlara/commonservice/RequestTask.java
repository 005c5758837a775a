package com.renlara.commonservice;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.renlara.commonservice.other.HttpClient;
import com.renlara.commonservice.other.JsonUtils;

import java.net.URL;

class RequestTask extends AsyncTask {
    protected ServiceRequest doRequest(Object... params) {
        ServiceRequest request = (ServiceRequest) params[0];
        request.buildParams();
        try {
            String paramsJson = JsonUtils.toJson(request.params);
            String responseData = HttpClient.post(new URL(System.getProperty("commonservice.url", "http://service.api.example")), paramsJson);
            if (!TextUtils.isEmpty(responseData)) {
                request.response = JsonUtils.fromJson(responseData, ServiceResponse.class);
                if (request.response.code == ErrorCode.SUCCESS.code && !TextUtils.isEmpty(request.response.data)) {
                    request.result = JsonUtils.fromJson(request.response.data, request.listener.resultType);
                }
            }
        } catch (Exception e) {
            // A reply whose data cannot be parsed is a data error, not a success with no result.
            if (request.response != null) {
                request.response.code = ErrorCode.DATA_ERROR.code;
            }
            return request;
        } finally {
            if (request.response == null) {
                request.response = new ServiceResponse();
                request.response.code = ErrorCode.SERVER_ERROR.code;
            }
        }
        return request;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doRequest(params);
    }

    @Override
    protected void onPostExecute(Object response) {
        deliverResult((ServiceRequest)response);
    }

    protected void deliverResult(ServiceRequest request) {
        ErrorCode errorCode = ErrorCode.fromCode(request.response.code);
        if (errorCode == ErrorCode.SUCCESS) {
            request.listener.onSucceed(request.context, request.result);
        } else {
            request.listener.onFailed(request.context, errorCode);
        }
        request.listener.onFinished(request.context, errorCode);
    }
}
