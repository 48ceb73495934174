package com.telriza.bollywoodactressalbum;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;

/**
 * Robolectric's application (robolectric.properties): only the host's part around the app's own App.
 * SoLoader test mode (Robolectric has no nativeLibraryDir), the default FirebaseApp that
 * FirebaseInitProvider would create on a device (Robolectric starts no ContentProvider), and Fresco
 * on Java memory and the Java transcoder, the only ones that decode on the JVM.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        FirebaseApp.initializeApp(this);
    }
}
