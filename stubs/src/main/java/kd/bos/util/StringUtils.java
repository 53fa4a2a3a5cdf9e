// Stand-in for the host platform's StringUtils (kd.bos.util).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {}
