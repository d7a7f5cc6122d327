/*
 * A given reply fills only one of actionGUID and GUID, depending on the endpoint, and the other
 * stays null. ActionSourceData tells whose action it is.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Reply to a request that starts an action on the server. The Retrofit endpoints name the new
 * action's GUID actionGUID, the older create_action endpoint names it GUID.
 */
public class CreateActionResponse {
    public String actionGUID;

    public String GUID;

    public String Date;

    public ActionSourceData ActionSourceData;
}
