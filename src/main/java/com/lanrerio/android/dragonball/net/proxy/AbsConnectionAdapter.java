/*
 * Converts a request object into a string body and a response string into an instance of the
 * stored class; subclasses supply both conversions.
 */
package com.lanrerio.android.dragonball.net.proxy;

public abstract class AbsConnectionAdapter<T>{

	private Class<T> valueType;
	private Object bean;
	
	public AbsConnectionAdapter( Object outerBean,Class<T> valueType){
		this.bean = outerBean;
		this.valueType = valueType;
	}
	
	public String beanToString(){
		// A null bean gives a null body, which ConnectionProxy turns into a GET.
		return bean == null ? null : beanToString(bean);
	}
	
	public T stringToBean(String beanStr){
		return stringToBean(beanStr,valueType);
	}
	
	protected abstract T stringToBean(String content,Class<T> type);
	
	protected abstract  String beanToString(Object obj);
	
}
