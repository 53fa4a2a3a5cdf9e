/*
 * Backs the time-selection dialog opened from the invoice file list. When the OK button is
 * clicked, it packs the chosen start and end days and the file types into JSON. It then returns
 * that JSON to the parent's close callback and closes the dialog.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFileSelectTimePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
           Date start=(Date) this.getModel().getValue("start_date");
            Date end=(Date) this.getModel().getValue("end_date");
            String filetype=(String) this.getModel().getValue("filetype");
            JSONObject result = new JSONObject();
            result.put("start_date", DateUtils.trunc(start));
            // The start is truncated to midnight, and the end moves to midnight of the following
            // day, so the chosen end day is fully included in the half-open range.
            result.put("end_date", DateUtils.trunc(DateUtils.addDay(end,1)));
            // Blank pieces are dropped when the types are rejoined with commas, so "x,,y," becomes
            // "x,y".
            String[] types=filetype.split(",");
            StringBuilder sb=new StringBuilder();
            for(String tt:types){
                if(StringUtils.isNotBlank(tt)){
                    if(sb.length()>0){
                        sb.append(",");
                    }
                    sb.append(tt);
                }
            }
            result.put("filetype", sb.toString());
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

}
