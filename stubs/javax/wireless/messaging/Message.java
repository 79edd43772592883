// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what ServerApi calls.
package javax.wireless.messaging;

/**
 * Unlike JSR 120, declares no address or timestamp methods.
 */
public interface Message {
}
