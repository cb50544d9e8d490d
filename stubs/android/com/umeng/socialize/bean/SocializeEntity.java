// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// Handed to SnsPostListener.onComplete; the app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
