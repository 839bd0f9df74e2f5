package com.alnoto.nemo.api2;

/**
 * China Telecom colour ring (CRBT) service: the monthly package and ring orders of a phone number.
 * Each method returns the carrier's result code (null when the carrier could not be reached).
 */
public interface CrbtService {

	/** Asks the carrier to send the phone the verify code that opens the monthly package. */
	String queryPackageStatus(String phone);

	/** Opens the monthly package of the phone with the verify code it received. */
	String openPackage(String phone, String verifyCode);

	/** Orders the ring as the phone's colour ring; "" when the phone has it already. */
	String orderCrbt(String ringId, String phone);
}
