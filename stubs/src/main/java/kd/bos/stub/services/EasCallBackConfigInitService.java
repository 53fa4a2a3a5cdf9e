// Stand-in for the imc/invsm app's EasCallBackConfigInitService, reached through the host's
// DispatchServiceHelper: stores the EAS callback config it is given as invsm_param_configuration
// rows of type "eas_callback_config", replacing the old ones.
package kd.bos.stub.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class EasCallBackConfigInitService {
    public void initConfig(Object config) {
        if (config == null) {
            throw new IllegalArgumentException("EAS callback config is empty");
        }
        DataStore.delete("invsm_param_configuration", new QFilter("config_type", "=", "eas_callback_config").toArray());
        JSONObject json = (JSONObject) JSON.toJSON(config);
        for (String key : json.keySet()) {
            if (json.get(key) == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType("invsm_param_configuration"));
            row.set("config_type", "eas_callback_config");
            row.set("config_key", key);
            row.set("config_value", json.getString(key));
            DataStore.save(row);
        }
    }
}
