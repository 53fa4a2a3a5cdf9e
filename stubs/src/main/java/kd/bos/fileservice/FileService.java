// Stand-in for the host platform's attachment file service (kd.bos): the host's own (local) file
// store. A file is a row of the store entity "bos_attachment_file" {path, content (Base64)}.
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
}
