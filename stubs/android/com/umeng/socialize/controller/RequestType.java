// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
