/*
 * Stand-in for the maker's compressed row format: Base64 of the gzip of the row's JSON
 * ({"entity": name, "values": {...}}). The compressing side belongs to a form of the app that is
 * not in this module; compressToBase64 writes rows the same way for the runner and the tests.
 */
package kd.swc.hsbp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;

public final class DynamicObjectCompressUtil {

    private DynamicObjectCompressUtil() {
    }

    public static DynamicObject decompressFromBase64(String base64) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            Map<?, ?> row = (Map<?, ?>) DynamicObjectJson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return DynamicObjectJson.toDynamicObject((String) row.get("entity"), (Map<?, ?>) row.get("values"));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a compressed row", e);
        }
    }

    public static String compressToBase64(DynamicObject row) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entity", row.getDataEntityType().getName());
        json.put("values", DynamicObjectJson.toPlain(row));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(DynamicObjectJson.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
