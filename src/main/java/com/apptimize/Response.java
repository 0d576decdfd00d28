package com.apptimize;

import java.io.IOException;

/** One exchange with the server: executing it sends the request and gives back the response's body. */
public interface Response {

	/** Sends the request; a status other than 2xx is an IOException. */
	String execute() throws IOException;
}
