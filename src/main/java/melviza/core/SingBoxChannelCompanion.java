package melviza.core;

/** SingBoxChannel's companion object; it holds nothing. */
public final class SingBoxChannelCompanion {
    public SingBoxChannelCompanion(int marker) {
    }
}
