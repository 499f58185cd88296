package com.alsatec.luainstaller;

public interface IBridge extends android.os.IInterface {
    String DESCRIPTOR = "com.alsatec.luainstaller.IBridge";

    public static abstract class Stub extends android.os.Binder implements IBridge {
        static final int TRANSACTION_run = 1;
        static final int TRANSACTION_stage = 2;
        static final int TRANSACTION_destroy = 3;
        static final int TRANSACTION_identity = 4;
        static final int TRANSACTION_stageBegin = 5;
        static final int TRANSACTION_stageChunk = 6;
        static final int TRANSACTION_stageCommit = 7;
        static final int TRANSACTION_stageAbort = 8;
        static final int TRANSACTION_inplace = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBridge asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBridge))) {
                return (IBridge) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            if ((code >= TRANSACTION_run && code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }
            if ((code == INTERFACE_TRANSACTION)) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_run -> {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _result = run(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_stage -> {
                    String _arg0 = data.readString();
                    byte[] _arg1 = data.createByteArray();
                    stage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroy -> {
                    destroy();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_identity -> {
                    String _result = identity();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_inplace -> {
                    String mode = data.readString();
                    String packageName = data.readString();
                    int userId = data.readInt();
                    String sourcePath = data.readString();
                    String expectedSha256 = data.readString();
                    String currentSha256 = data.readString();
                    String transactionResult = inplace(
                            mode, packageName, userId, sourcePath, expectedSha256, currentSha256);
                    reply.writeNoException();
                    reply.writeString(transactionResult);
                    return true;
                }
                case TRANSACTION_stageBegin -> {
                    String name = data.readString();
                    int size = data.readInt();
                    String sha = data.readString();
                    String id = stageBegin(name, size, sha);
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                }
                case TRANSACTION_stageChunk -> {
                    String id = data.readString();
                    int offset = data.readInt();
                    byte[] chunk = data.createByteArray();
                    stageChunk(id, offset, chunk);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stageCommit -> {
                    stageCommit(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stageAbort -> {
                    stageAbort(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IBridge {
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String run(String command, int timeoutSeconds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeInt(timeoutSeconds);
                    mRemote.transact(TRANSACTION_run, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stage(String fileName, byte[] chunk) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    _data.writeByteArray(chunk);
                    mRemote.transact(TRANSACTION_stage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String identity() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_identity, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String stageBegin(String fileName, int size, String sha256) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    _data.writeInt(size);
                    _data.writeString(sha256);
                    mRemote.transact(TRANSACTION_stageBegin, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stageChunk(String stageId, int offset, byte[] chunk) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stageId);
                    _data.writeInt(offset);
                    _data.writeByteArray(chunk);
                    mRemote.transact(TRANSACTION_stageChunk, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stageCommit(String stageId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stageId);
                    mRemote.transact(TRANSACTION_stageCommit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stageAbort(String stageId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stageId);
                    mRemote.transact(TRANSACTION_stageAbort, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String inplace(
                    String mode, String packageName, int userId, String sourcePath,
                    String expectedSha256, String currentSha256) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    _data.writeString(packageName);
                    _data.writeInt(userId);
                    _data.writeString(sourcePath);
                    _data.writeString(expectedSha256);
                    _data.writeString(currentSha256);
                    mRemote.transact(TRANSACTION_inplace, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    String run(String command, int timeoutSeconds) throws android.os.RemoteException;

    void stage(String fileName, byte[] chunk) throws android.os.RemoteException;

    void destroy() throws android.os.RemoteException;

    String identity() throws android.os.RemoteException;

    String stageBegin(String fileName, int size, String sha256) throws android.os.RemoteException;

    void stageChunk(String stageId, int offset, byte[] chunk) throws android.os.RemoteException;

    void stageCommit(String stageId) throws android.os.RemoteException;

    void stageAbort(String stageId) throws android.os.RemoteException;

    String inplace(
            String mode, String packageName, int userId, String sourcePath,
            String expectedSha256, String currentSha256) throws android.os.RemoteException;
}
