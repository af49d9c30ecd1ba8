/*
 * Public mutable holder for a version id, image URL and force flag.
 */
package com.tormemex.sensatepebble.model;

public class UpdateDoc {

    public String versionId;
    public String imageURL;
    public boolean force;
}
