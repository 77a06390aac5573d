package melviza.core;

/** Sets the fields of one message, then hands it out. */
public final class MessageBuilder {
    public ProtoMessage generatedMessageLite;

    public MessageBuilder(ProtoMessage message) {
        this.generatedMessageLite = message;
    }

    /** Messages here are set only through their builder before build(), so there is nothing to copy. */
    public void copyOnWrite() {
    }

    public ProtoMessage build() {
        // Returns the same instance every time, so repeated builds share one message.
        return this.generatedMessageLite;
    }
}
