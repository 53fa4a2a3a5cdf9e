// Stand-in for the host platform's StringUtils (kd.bos.orm.util).
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {}
