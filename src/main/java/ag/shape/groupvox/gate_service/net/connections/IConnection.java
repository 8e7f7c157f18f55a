/*
 * Abstracts a two-way byte connection: callers read from the input stream, write to the output
 * stream, then close it.
 */
package ag.shape.groupvox.gate_service.net.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IConnection {
	
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;
	
	void close();
	
}
