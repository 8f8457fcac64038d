/*
 * Plain data holder for one user: numeric id, a separate string userid, username and picture URL.
 */
package com.quadetra.sibroid;

public class StructUsers {
public int id;
public String userid;
public String username;
public String profile_pic_url;
}
