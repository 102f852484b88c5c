package com.ellefen.lanlaren.adapter;

/**
 * What the engine lends an adapter connection: the statement being run and the JDBC
 * connection's state.
 */
public interface AdapterContext {
    StatementInfo getStatement();

    ConnectionInfo getConnectionInfo();

    interface StatementInfo {
        /** The number of service calls the statement's batch will take. */
        void setBatchLimit(int calls);
    }

    interface ConnectionInfo {
        boolean isReadOnly();
    }
}
