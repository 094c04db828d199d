package com.alrivo.ser;

import com.alrivo.uuid.UUID;

public class EncryptDecrypt {
	public static final UUID UUID_FOR_SALT = new UUID("01ea07e3-39db-acd2-8f35-acde48001122");
}
