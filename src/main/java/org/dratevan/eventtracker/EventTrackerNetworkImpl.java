/*
 * Turns an EventReport into a JSON body and posts it through a Transceiver to the tracker base URL
 * plus the report's resource path, sending the tracker's application key as an apiKey parameter.
 * The HTTP status or failure is mapped onto PostResult, so the caller can tell a sent report from
 * one worth retrying and from one to drop.
 */
package org.dratevan.eventtracker;

import android.content.Context;
import android.net.Uri;

import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dratevan.common.Transceiver;
import org.dratevan.common.Transceiver.HttpStatusCode;
import org.dratevan.common.TransceiverException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventTrackerNetworkImpl implements EventTrackerNetwork
{
    static final Logger logger = LoggerFactory.getLogger(EventTrackerNetworkImpl.class);

    final Transceiver transceiver;
    private Context context;
    private Uri baseUrl = null;

    /**
     * A TransceiverException during setup is rethrown unchecked, so construction either yields a
     * usable transceiver or fails outright.
     */
    public EventTrackerNetworkImpl(Context context)
    {
       try
       {
           transceiver = new Transceiver(context);
       }
       catch (TransceiverException exception)
       {
           throw new RuntimeException(exception);
       }

        this.context = context;
        baseUrl = Uri.parse(Constants.TRACKER_SERVICE_BASE_URL);
    }

    @Override
    public PostResult postEventReport(EventReport report)
    {
        // Starts as unrecoverable, so any path that sets nothing else reports the event as not
        // worth retrying.
        PostResult postResult = PostResult.UNRECOVERABLE_ERROR;

        List<NameValuePair> parameters = new LinkedList<NameValuePair>();
        // The key comes from the EventTracker singleton, so initialize must have run first or the
        // key is null.
        parameters.add(new BasicNameValuePair("apiKey", EventTracker.getInstance().getApplicationKey()));

        JSONObject dataToSend = new JSONObject();
        try
        {
            JSONArray events = new JSONArray();
            dataToSend.put("events", events);

            // Body shape: {"events":[{...standard fields..., "custom":{...custom fields...}}]},
            // with one event per post.
            JSONObject aEvent = new JSONObject();
            events.put(0, aEvent);

            for (Map.Entry<String, Object> field : report.getFields().entrySet())
            {
                aEvent.put(field.getKey(), field.getValue());
            }

            // Add the custom data.
            JSONObject customAttributes = new JSONObject();

            for (Map.Entry<String, Object> field : report.getCustomFields().entrySet())
            {
                customAttributes.put(field.getKey(), field.getValue());
            }
            // The custom object is put after the standard fields, so a standard field named custom
            // would be replaced by it.
            aEvent.put(EventTracker.Events.CUSTOM, customAttributes);

            String stringToSend = dataToSend.toString();
            logger.trace("postEventReport: {}", stringToSend);

            try
            {
                int statusCode = transceiver.doPostRequest(baseUrl, report.getResource(), parameters, stringToSend, context);

                switch(statusCode)
                {
                    case HttpStatusCode.OK:
                    {
                        postResult = PostResult.SUCCESS;
                        logger.trace("postEventReport - Success: {}", statusCode);
                        break;
                    }

                    // Codes worth retrying later
                    case HttpStatusCode.RECOVERABLE_EXCEPTION:
                    case HttpStatusCode.BAD_GATEWAY_TIMEOUT:
                    case HttpStatusCode.SERVICE_UNAVAILABLE:
                    case HttpStatusCode.GATEWAY_TIMEOUT:
                    case HttpStatusCode.INSUFFICIENT_STORAGE:
                    case HttpStatusCode.BANDWIDTH_LIMIT_EXCEEDED:
                    case HttpStatusCode.NETWORK_AUTHENTICATION_REQUIRED:
                    case HttpStatusCode.NETWORK_READ_TIMEOUT_ERROR:
                    case HttpStatusCode.NETWORK_CONNECTION_TIMEOUT_ERROR:
                    {
                        postResult = PostResult.RECOVERABLE_ERROR;
                        logger.warn("postEventReport - Recoverable Error: {}", statusCode);
                        break;
                    }

                    // Any status not listed above counts as unrecoverable, and the report should
                    // not be retried.
                    default:
                    {
                        postResult = PostResult.UNRECOVERABLE_ERROR;
                        logger.error("postEventReport - Unrecoverable Error: {}", statusCode);
                        break;
                    }
                }
            }
            catch( UnknownHostException exception )
            {
                // An unresolved host or a transceiver failure is treated as temporary and marked
                // retryable.
                postResult = PostResult.RECOVERABLE_ERROR;
                logger.info("postEventReport - UnknownHostException: ", exception);
            }
            catch( TransceiverException exception )
            {
                postResult = PostResult.RECOVERABLE_ERROR;
                logger.info("postEventReport - TransceiverException: ", exception);
            }
        }   catch (JSONException exception) {
                // A JSONException means the body could not be built, which retrying the same
                // report would not change.
                logger.warn("postEventReport - Unrecoverable error - JSONException: ", exception);
                postResult = PostResult.UNRECOVERABLE_ERROR;
        }

        return postResult;
    }
}
