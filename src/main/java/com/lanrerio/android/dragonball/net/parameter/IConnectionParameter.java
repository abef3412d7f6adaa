/*
 * Contract for connection settings that reset to defaults and check themselves.
 */
package com.lanrerio.android.dragonball.net.parameter;

public interface IConnectionParameter
{
    /**
     * 设置默认值
     */
    void setDefaultValue();

    /**
     * 判断参数是否合法
     */
    boolean isValidParameter();
}
