// Stand-in for TensorFlow Lite Support's FileUtil (tensorflow-lite-support AAR): maps a model asset.
// The asset is copied to the cache folder first, as packed assets can't be mapped in place.
package org.tensorflow.lite.support.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
    public static MappedByteBuffer loadMappedFile(Context context, String filePath) throws IOException {
        File file = new File(context.getCacheDir(), filePath);
        try (InputStream in = context.getAssets().open(filePath)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
    }
}
