// Stand-in for the file store (the invoice-file server, "S3") behind the invoicing platform: it
// keeps the uploaded files in the store entity platform_file_store {fd, file_name, client_id,
// app_group, size, snapshot, content (Base64)}. An upload naming an oldFileFd that it keeps
// replaces that file under the same fd; otherwise the file gets a new fd. The access token
// (auth/token) is given to a client it knows (platform_file_client {client_id, client_secret}) and
// kept in platform_file_token.
package stub.platform;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.util.Base64;
import java.util.List;

public final class FileStoreOperations {
    private FileStoreOperations() {
    }

    public static void register() {
        PlatformServer.register("doc/api/file/upload/temp", FileStoreOperations::upload);
        PlatformServer.register("auth/token", FileStoreOperations::token);
    }

    private static Object upload(JSONObject request) {
        String content = request.getString("file");
        if (content == null || request.getString("fileName") == null) {
            throw new PlatformServer.Refused("1001", "file and fileName are required");
        }
        String oldFd = request.getString("oldFileFd");
        List<DynamicObject> old = oldFd == null ? null
                : DataStore.find("platform_file_store", new QFilter("fd", "=", oldFd).toArray());
        DynamicObject file;
        if (old != null && !old.isEmpty()) {
            file = old.get(0);
        } else {
            file = new DynamicObject(new DynamicObjectType("platform_file_store"));
            file.set("fd", "fd" + DataStore.newId());
        }
        file.set("file_name", request.getString("fileName"));
        file.set("client_id", request.getString("clientId"));
        file.set("app_group", request.getString("appGroup"));
        file.set("snapshot", "true".equals(request.getString("snapshotFlag")));
        file.set("size", Base64.getDecoder().decode(content).length);
        file.set("content", content);
        DataStore.save(file);
        JSONObject data = new JSONObject(true);
        data.put("fd", file.getString("fd"));
        data.put("fileName", file.getString("file_name"));
        data.put("size", file.get("size"));
        return PlatformServer.ok(data);
    }

    private static Object token(JSONObject request) {
        List<DynamicObject> clients = DataStore.find("platform_file_client", new QFilter("client_id", "=",
                request.getString("clientId")).and("client_secret", "=", request.getString("clientSecret")).toArray());
        if (clients.isEmpty()) {
            throw new PlatformServer.Refused("1002", "unknown client " + request.getString("clientId"));
        }
        DynamicObject token = new DynamicObject(new DynamicObjectType("platform_file_token"));
        token.set("client_id", request.getString("clientId"));
        token.set("access_token", java.util.UUID.randomUUID().toString().replace("-", ""));
        DataStore.save(token);
        JSONObject data = new JSONObject(true);
        data.put("access_token", token.getString("access_token"));
        return PlatformServer.ok(data);
    }
}
