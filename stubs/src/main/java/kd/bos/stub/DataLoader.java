// Stand-in internals (no platform counterpart): loads business data files into the in-memory store.
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Reads every *.json of a classpath folder (in file-name order) into the store. A file is
 * {"entity_key": [ {field: value, ..., "entryname": [ {entry row}, ... ]}, ... ], ...}; references are given as
 * ids, dates as "yyyy-MM-dd[ HH:mm:ss]", entries (and sub-entries) as nested lists.
 */
public final class DataLoader {
    private static final Logger LOG = Logger.getLogger(DataLoader.class.getName());

    private DataLoader() {
    }

    public static void load(String classpathDir) {
        Map<String, String> files = new TreeMap<>();
        try {
            // the start and the tests run on class folders (target/classes, target/test-classes)
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(classpathDir);
            while (urls.hasMoreElements()) {
                for (File f : new File(urls.nextElement().toURI()).listFiles()) {
                    if (f.isFile() && f.getName().endsWith(".json")) {
                        try (InputStream in = new java.io.FileInputStream(f)) {
                            files.put(f.getName(), MetaReader.read(in));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read data folder " + classpathDir + ": " + e, e);
        }
        if (files.isEmpty()) {
            LOG.warning("no data files in classpath folder " + classpathDir);
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            JSONObject o = JSON.parseObject(f.getValue(), Feature.OrderedField);
            for (Map.Entry<String, Object> e : o.entrySet()) {
                EntityMeta meta = MetaReader.get(e.getKey());
                if (meta == null) {
                    throw new IllegalStateException(f.getKey() + ": no metadata for entity " + e.getKey());
                }
                for (Object row : (JSONArray) e.getValue()) {
                    DynamicObject bill = new DynamicObject(meta);
                    fill(bill, (JSONObject) row, f.getKey());
                    Store.put(bill);
                }
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject row, String file) {
        EntityMeta meta = obj.getMeta();
        for (Map.Entry<String, Object> v : row.entrySet()) {
            EntityMeta entry = meta.entry(v.getKey());
            if (entry != null) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(entry.key);
                for (Object r : (JSONArray) v.getValue()) {
                    DynamicObject er = new DynamicObject(entry);
                    c.add(er);
                    fill(er, (JSONObject) r, file);
                }
                continue;
            }
            if (meta.field(v.getKey()) == null) {
                LOG.warning(file + ": " + meta + " has no field " + v.getKey() + " in its metadata (kept untyped)");
            }
            obj.set(v.getKey(), v.getValue());
        }
    }

    public static void clear() {
        Store.clear();
    }
}
