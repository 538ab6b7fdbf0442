package com.cyveren.Icam;

// the state of the camera's answer to the last command (m_eAckOne: '1'/'0', m_eAckY: 'Y'/'N')
public enum AckState {
	NoAck, myTRUE, myFALSE
}
