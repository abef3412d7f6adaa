package com.lanrerio.android.dragonball.build;

/**
 * 标记接口，实现类不被混淆.
 */
public interface UnProguardable {
	
}
