// Stand-in for the host platform's attachment file service (kd.bos): the host's own (local) file
// store. A file is a row of the store entity "bos_attachment_file" {path, content (Base64)}; a
// file uploaded again under its path replaces the old one.
package kd.bos.fileservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

public class FileService {
    public InputStream getInputStream(String path) {
        List<DynamicObject> found = DataStore.find("bos_attachment_file", new QFilter("path", "=", path).toArray());
        if (found.isEmpty()) {
            throw new IllegalStateException("file not found: " + path);
        }
        return new ByteArrayInputStream(Base64.getDecoder().decode(found.get(0).getString("content")));
    }

    /** Stores the file under the path; answers the path. */
    public String upload(String path, byte[] content) {
        DataStore.delete("bos_attachment_file", new QFilter("path", "=", path).toArray());
        DynamicObject file = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_attachment_file"));
        file.set("path", path);
        file.set("content", Base64.getEncoder().encodeToString(content));
        DataStore.save(file);
        return path;
    }
}
