/*
 * Carries a result code and an optional Bundle across Binder. A caller wraps an IBinder with
 * asInterface, and Proxy.onResult flattens the call into one-way transaction 1, which the
 * receiving Stub.onTransact unpacks into its own onResult. Both sides must use the same descriptor
 * string.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiver extends IInterface
{
	void onResult(int resultCode, Bundle resultData);
	
	public static abstract class Stub extends Binder implements ResultReceiver
	{
		public Stub()
		{
			attachInterface(this, "android.support.v4.os.IResultReceiver");
		}
		
		public static ResultReceiver asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iface = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
			// In the same process, queryLocalInterface returns the Stub itself, so calls skip
			// parceling; otherwise the binder is wrapped in a Proxy.
			return (iface != null && iface instanceof ResultReceiver) ? (ResultReceiver) iface : new Stub.Proxy(obj);
		}
		
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code) {
				// transaction 1 carries a result code and an optional bundle
				case 1:
					data.enforceInterface("android.support.v4.os.IResultReceiver");
					// The reads mirror Proxy.onResult's writes: result code, then a 1/0 presence
					// flag, then the bundle only when the flag is nonzero.
					onResult(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
					return true;
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString("android.support.v4.os.IResultReceiver");
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
		
		public static class Proxy implements ResultReceiver
		{
			public IBinder remote;
			
			public Proxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			public IBinder asBinder()
			{
				return remote;
			}
			
			public void onResult(int resultCode, Bundle resultData)
			{
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
					data.writeInt(resultCode);
					if (resultData != null) {
						data.writeInt(1);
						resultData.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
					// passed.
					remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
				} catch (RemoteException e) {
					// the receiving process is gone; the result is dropped
				} finally {
					data.recycle();
				}
			}
		}
	}
}
