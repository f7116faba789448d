package net.zalsalio;

import org.junit.After;

/**
 * A test with its dispatch server and its device: start() sets both up, and both are closed after
 * each test.
 */
public abstract class ServerCase {
    protected MockDispatch server;
    protected Host host;

    protected void start(MockDispatch dispatch) throws Exception {
        server = dispatch;
        host = new Host(server.url());
    }

    @After
    public void closeServerAndHost() throws Exception {
        host.stop();
        server.close();
    }
}
