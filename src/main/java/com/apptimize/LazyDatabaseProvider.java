/*
 * AppInfo implementation that keeps the context, database type and executor from its constructor,
 * and builds the Database only on the first getStorage call.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/*package*/ final class LazyDatabaseProvider implements AppInfo {

    /*package*/ LazyDatabaseProvider(Context applicationContext, DbType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = applicationContext;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public Database getStorage() {
        // Later calls return the instance built on the first call, so all of them share one
        // Database.
        if (database == null) {
            database = new Database(context, dbType, threadPoolExecutor);
        }
        return database;
    }

    final Context context;

    final ThreadPoolExecutor threadPoolExecutor;

    final DbType dbType;

    private Database database;
}
