/*
 * Contract for a rule that decides whether it applies to an HTTP request, acts on that request,
 * and receives the response text, with an id and an encoding.
 */
package by.eltafen.android.common.http;

import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpRule {

    public abstract boolean matches(HttpUriRequest request);

    public abstract void execute(HttpUriRequest request);

    public abstract String id();

    public abstract String encoding();

    public abstract void response(String response);

}
