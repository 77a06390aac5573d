/*
 * Builds a registry of message-info factories. The default factories come first, followed by a
 * descriptor-based factory looked up by reflection. If that lookup fails, a no-op adapter takes
 * its place.
 */
package melviza.core;

import java.lang.reflect.InvocationTargetException;

public final class ProtoRegistry {


    /**
     * Adapter that supports no class, so messageInfoFor is never expected to run.
     */
    public static final MessageInfoFactory NO_ADAPTER = new MessageInfoFactory() {
        @Override
        public final boolean isSupported(Class cls) {
            return false;
        }

        @Override
        public final MessageInfo messageInfoFor(Class cls) {
            throw new IllegalStateException("This should never be called.");
        }
    };

    public final RegistryImpl registry;

    public ProtoRegistry() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        MessageInfoFactory messageInfoFactory;
        try {
            messageInfoFactory = (MessageInfoFactory) Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance", null).invoke(null, null);
        } catch (Exception e) {
            messageInfoFactory = NO_ADAPTER;
        }
        // Order matters: DefaultFactories is tried before the reflected factory.
        MessageInfoFactory[] messageInfoFactoryArr = new MessageInfoFactory[]{DefaultFactories.instance, messageInfoFactory};


        RegistryImpl registryImpl = new RegistryImpl();
        registryImpl.factories = messageInfoFactoryArr;
        this.registry = registryImpl;
    }
}
