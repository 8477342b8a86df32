/*
 * Carries the outcome of an HttpAction: a Status plus either the parsed result strings or failure
 * details, which are a text reason or a string-resource id and an optional exception. The chosen
 * constructor decides which fields are set; the rest stay null or 0. showReasonFailDialog turns
 * the failure details into an alert.
 */
package com.dalromex.vcall.http;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalromex.vcall.R;

public class HttpActionResponse {
    private String[] results;
    private Status status;
    private Exception exception;
    private String reasonFail;
    private int resultFailTextId;

    /**
     * Success form; results may be an empty array, as the JSON status check produces.
     */
    public HttpActionResponse(Status status, String[] results) {
        this.status = status;
        setResults(results);
    }

    public HttpActionResponse(Status status, String reasonFail, Exception exception) {
        this.status = status;
        this.reasonFail = reasonFail;
        this.exception = exception;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getReasonFail() {
        return reasonFail;
    }

    public void setReasonFail(String reasonFail) {
        this.reasonFail = reasonFail;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Failure form with a string-resource id; a non-zero id takes precedence in
     * showReasonFailDialog.
     */
    public HttpActionResponse(Status status, int resultFailTextId, Exception exception) {
        super();
        this.status = status;
        this.resultFailTextId = resultFailTextId;
        this.exception = exception;
    }

    public int getResultFailResId() {
        return resultFailTextId;
    }

    public void setResultFailResId(int resultFailTextId) {
        this.resultFailTextId = resultFailTextId;
    }

    public void showReasonFailDialog(Activity builderActivity, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(builderActivity);
        builder.setTitle(titleId);
        // 0 means no resource id was set, so the text reason is shown instead, which may be null.
        if (resultFailTextId != 0) {
            builder.setMessage(builderActivity.getText(resultFailTextId));
        } else {
            builder.setMessage(reasonFail);
        }

        builder.setPositiveButton(R.string.callback_message_ok, null);
        builder.show();
    }

    public enum Status {
        OK,
        FAIL,
        VERIFICATION_FAIL
    }

    public String[] getResults() {
        return results;
    }

    public void setResults(String[] results) {
        this.results = results;
    }
}
