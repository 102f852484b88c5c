package com.ellefen.jdbc.lanlaren;

import com.ellefen.jdbc.rightnowbase.BaseMessages;

/** Message texts of the cloud drivers. */
public class CloudMessages extends BaseMessages {
}
