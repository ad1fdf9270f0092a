// Stand-in for the SDK's push/settings wrapper: turns a stored settings text into its value and back.
package gsdk.library.wrapper_push;

public interface Serializer {
    Object deserialize(String object);

    String serialize(Object object);
}
