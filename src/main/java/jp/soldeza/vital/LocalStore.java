/*
 * Keeps daily samples as a versioned JSON document in the app's no-backup directory, with one
 * AtomicFile for each of the two allowed slots, "health" and "import". write serializes the
 * samples and commits them through AtomicFile, read loads and checks them and rebuilds the sample
 * list, and clear deletes both slots. The 150,000 sample limit matches the importer's bucket cap,
 * and payloads are limited to 16 MiB.
 */
package jp.soldeza.vital;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStore {
    private final File directory;
    LocalStore(Context context) { directory = context.getNoBackupFilesDir(); }

    List<Analysis.Sample> read(String source) throws Exception {
        AtomicFile file = file(source);
        FileInputStream input;
        try {
            // A missing file means no saved data, unless a base or ".bak" file exists; then the
            // open failure is rethrown rather than read as empty.
            input = file.openRead();
        } catch (FileNotFoundException missing) {
            if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists())
                throw missing;
            return Collections.emptyList();
        }
        byte[] content;
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before each chunk is appended, so at most 16 MiB is ever buffered.
                if (output.size() + count > 16 * 1024 * 1024) {
                    throw new IOException("保存ファイルが大きすぎます");
                }
                output.write(buffer, 0, count);
            }
            content = output.toByteArray();
        }
        JSONObject root = new JSONObject(new String(content, StandardCharsets.UTF_8));
        // A missing schemaVersion makes getInt throw, so it fails as well.
        if (root.getInt("schemaVersion") != 1) {
            throw new IOException("未対応の保存形式です");
        }
        JSONArray values = root.getJSONArray("samples");
        if (values.length() > 150_000) {
            throw new IOException("保存件数の上限を超えました");
        }
        List<Analysis.Sample> samples = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            // An unknown metric name or a malformed day throws and fails the whole read.
            samples.add(new Analysis.Sample(
                    Analysis.Metric.valueOf(value.getString("metric")),
                    LocalDate.parse(value.getString("day")),
                    value.getDouble("value")));
        }
        return samples;
    }

    void write(String destination, List<Analysis.Sample> samples) throws Exception {
        // A first check on the count alone rejects an oversized list before any JSON is built; the
        // second check adds the encoded size.
        validateWriteSize(samples.size(), 0);
        JSONArray values = new JSONArray();
        for (Analysis.Sample sample : samples) {
            values.put(new JSONObject()
                    .put("metric", sample.metric.name())
                    .put("day", sample.day.toString())
                    .put("value", sample.value));
        }
        byte[] content = new JSONObject().put("schemaVersion", 1).put("samples", values)
                .toString().getBytes(StandardCharsets.UTF_8);
        validateWriteSize(samples.size(), content.length);
        AtomicFile file = file(destination);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(content);
            file.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file, so the previous contents stay in place.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    static void validateWriteSize(int sampleCount, int serializedBytes) throws IOException {
        if (sampleCount > 150_000 || serializedBytes > 16 * 1024 * 1024) {
            throw new IOException("保存件数または容量の上限を超えました");
        }
    }

    void clear() throws IOException {
        file("health").delete(); file("import").delete();
        // Reports a failed delete by checking whether either base file is still present.
        if (file("health").getBaseFile().exists() || file("import").getBaseFile().exists()) {
            throw new IOException("集計を削除できませんでした");
        }
    }
    /**
     * Only the two known slot names map to files, named "vital-health-v1.json" and
     * "vital-import-v1.json".
     */
    private AtomicFile file(String source) {
        if (!source.equals("health") && !source.equals("import"))
            throw new IllegalArgumentException("不正な保存先");
        return new AtomicFile(new File(directory, "vital-" + source + "-v1.json"));
    }
}
