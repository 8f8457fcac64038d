/*
 * Plain data holder for one post: numeric id, URL, and like and comment counts.
 */
package com.quadetra.sibroid;

public class StructPosts {
public int id;
public String url;
public int like_count, comment_count;
}
