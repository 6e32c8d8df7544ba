// Stand-in for Flutter's MethodCall (io.flutter.plugin.common.MethodCall): no registry here serves
// Flutter's embedding.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
