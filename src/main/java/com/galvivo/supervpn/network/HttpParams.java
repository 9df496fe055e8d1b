/*
 * Collects name-value pairs in insertion order and returns the live list, so later addParam calls
 * also show in a list already taken.
 */
package com.galvivo.supervpn.network;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The form fields that HttpApi posts.
 */
public class HttpParams {
    private final List<NameValuePair> params = new ArrayList<>();

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }
}
