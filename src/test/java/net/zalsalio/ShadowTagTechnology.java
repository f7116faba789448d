package net.zalsalio;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's tag technologies connect to the tag for real: Robolectric's own shadow only keeps a
 * flag, which leaves the tag unconnected for reads and writes.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
    @RealObject
    private Object technology;

    @Implementation
    protected void connect() throws IOException {
        reflector(TechnologyReflector.class, technology).connect();
    }

    @Implementation
    protected void close() throws IOException {
        reflector(TechnologyReflector.class, technology).close();
    }

    @Implementation
    protected boolean isConnected() {
        return reflector(TechnologyReflector.class, technology).isConnected();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TechnologyReflector {
        @Direct
        void connect() throws IOException;

        @Direct
        void close() throws IOException;

        @Direct
        boolean isConnected();
    }
}
