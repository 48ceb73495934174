package com.telriza.bollywoodactressalbum;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

import stubserver.AdServerStub;
import stubserver.PhotoApiServer;

/**
 * Robolectric's application (robolectric.properties): only the host's part around the app's own App.
 * SoLoader test mode (Robolectric has no nativeLibraryDir), the default FirebaseApp that
 * FirebaseInitProvider would create on a device (Robolectric starts no ContentProvider), and Fresco
 * on Java memory and the Java transcoder, the only ones that decode on the JVM. The app's two servers
 * are the stand-ins under stubs/server, started once on 127.0.0.1 and named by the app's settings.
 */
public class TestApp extends App {
    private static AdServerStub adServer;

    @Override
    public void onCreate() {
        try {
            PhotoApiServer.start();
            if (adServer == null) adServer = AdServerStub.start(false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (System.getProperty("vmax.ad.server.url") == null) System.setProperty("vmax.ad.server.url", adServer.url());
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        FirebaseApp.initializeApp(this);
    }
}
