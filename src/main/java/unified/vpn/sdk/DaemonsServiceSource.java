package unified.vpn.sdk;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import bolts.Task;

/**
 * Binds {@link DaemonsService}; later calls share the same bind until the service disconnects.
 */
class DaemonsServiceSource {
    @NonNull
    private final Context context;
    @NonNull
    private final RemoteServiceSource<IDaemonsService> source = RemoteServiceSource
            .newBuilder(new RemoteServiceSource.RemoteServiceMapper<IDaemonsService>() {
                @Override
                public Class<? extends Service> getService() {
                    return DaemonsService.class;
                }

                @Override
                public IDaemonsService map(@NonNull IBinder binder) {
                    return IDaemonsService.Stub.asInterface(binder);
                }
            })
            .build();

    DaemonsServiceSource(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public Task<IDaemonsService> bindService() {
        return source.bind(context, new Bundle());
    }
}
