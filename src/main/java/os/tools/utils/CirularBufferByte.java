/*
 * Fixed-capacity byte ring that keeps the most recent bytes written. add fills the buffer until it
 * reaches capacity, then overwrites the oldest bytes, and getAll returns a copy from oldest to
 * newest. Every method locks on the instance.
 */
package os.tools.utils;

public class CirularBufferByte {

	private int index=0;
	private int elements=0;
	private final int size;
	private byte[] buffer;
	
	public CirularBufferByte(int sz){
		size=sz;
		buffer=new byte[size];
	}
	
	public void add(byte[] data,int len){
		
		synchronized (this) {
			
			int dataOffset=0;
			
			// index stays 0 until the buffer first fills, so free space always starts at offset
			// elements.
			if (elements<size){
				int freeSize=size-elements;
				if (freeSize>0){
					int copyLen=Math.min(freeSize, len);
					System.arraycopy(data, dataOffset, buffer, index+elements, copyLen);
					len-=copyLen;
					elements+=copyLen;
					dataOffset+=copyLen;
				}
			}
			
			while (len>0){
				int copyLen=Math.min(size-index, len);
				System.arraycopy(data, dataOffset, buffer, index, copyLen);
				index=(index+copyLen)%size;
				len-=copyLen;
				dataOffset+=copyLen;
			}
		}
	}
	
	public byte[] getAll(){
		byte[] data;
		synchronized (this) {
			data=new byte[elements];
			// Once the buffer is full, index points at the oldest byte, so the copy runs from
			// index to the end and then wraps to 0.
			System.arraycopy(buffer, index, data, 0, elements-index);
			if (index>0)System.arraycopy(buffer, 0, data, elements-index, index);
		}
		return data;
	}
	
	public void clear(){
		synchronized (this){
			elements=0;
			index=0;
		}
	}
}
