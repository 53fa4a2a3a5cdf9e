/*
 * A contract that lets LqptService.send know where to post a request and which class to parse the
 * reply data into.
 */
package kd.imc.bdm.lqpt.model.request.base;

/**
 * 乐企平台接口请求：请求路径（开票平台上的操作）与应答 data 的类型
 */
public interface LqptRequest {

    String getRequestPath();

    Class<?> getResponseClass();
}
