/*
 * Generic callback that receives a result value of type T when an operation succeeds.
 */
package by.eltafen.android.common.http;

public interface ISuccess<T> {
	
	public void success(T data);

}
