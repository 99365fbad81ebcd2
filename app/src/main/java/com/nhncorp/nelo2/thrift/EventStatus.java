/*
 * Thrift enum mapping event status names to the integer codes 0 to 2 that getValue exposes.
 */
package com.nhncorp.nelo2.thrift;

import org.apache.thrift.nelo.TEnum;

/**
 * Event 상태값
 */
public enum EventStatus implements TEnum
{
	OK(0),
	ERR(1),
	DENY(2);

	private final int value;

	EventStatus(int value)
	{
		this.value = value;
	}

	@Override
	public int getValue()
	{
		return value;
	}

	public static EventStatus findByValue(int value)
	{
		switch (value)
		{
			case 0:
				return OK;
			case 1:
				return ERR;
			case 2:
				return DENY;
			default:
				// Unknown codes return null instead of throwing.
				return null;
		}
	}
}
