/*
 * Parcelable value object for one packet-filter rule. It holds source and destination addresses
 * with int masks, protocol, input and output interface names, source and destination ports as
 * strings, and an action code. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and that order is the wire format. A new field must be added to both
 * methods at the same position, and to whatever reads the parcel on the other side.
 */
package com.skt.tbase;

import android.os.Parcel;
import android.os.Parcelable;

public class IptableRule implements Parcelable{

	public final static int ERROR_SUCCESS = 0;
	public final static int ERROR_PARAM = -1;
	
	/**
	 * Values for the action field; the no-argument constructor leaves action at 0, which is
	 * ACTION_ACCEPT.
	 */
	public final static int ACTION_ACCEPT = 0;
	public final static int ACTION_DROP_FOREGROUND = 1;
	public final static int ACTION_DROP_BACKGROUND = 2;
	public final static int ACTION_REJECT = 3;

	/**
	 * The fields are package-private, so code in this package can set them without the setters.
	 */
	String inInterface;
	String outInterface;
	String sourceAddress;
	String destinationAddress;
	int sourceMask;
	int destinationMask;
	String protocol;
	/**
	 * Ports are stored as strings, and no setter or constructor checks their format; any string,
	 * including null, is kept as given.
	 */
	String sourcePort;
	String destinationPort;
	int action;
	
	/**
	 * The parameters follow the parcel order, not the field declaration order. Several adjacent
	 * parameters are Strings, so swapped arguments still compile.
	 */
	public IptableRule(String sourceAddress,int sourceMask,String destinationAddress,int destinationMask,String protocol,String inInterface,String outInterface,String sourcePort,String destinationPort,int action)
	{
		this.sourceAddress = sourceAddress;
		this.sourceMask = sourceMask;
		this.destinationAddress = destinationAddress;
		this.destinationMask = destinationMask;
		this.protocol = protocol;
		this.inInterface = inInterface;
		this.outInterface =outInterface;
		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.action = action;
	}
	
	/**
	 * Every string is null and every int 0, so a default rule has action ACCEPT and masks of 0.
	 */
	public IptableRule(){
		this.sourceAddress = null;
		this.sourceMask = 0;
		this.destinationAddress = null;
		this.destinationMask = 0;
		this.protocol = null;
		this.inInterface = null;
		this.outInterface =null;
		this.sourcePort = null;
		this.destinationPort = null;
		this.action = 0;
	}
	
	public String getSourceAddress() {
		return sourceAddress;
	}
	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}
	public int getSourceMask() {
		return sourceMask;
	}
	public void setSourceMask(int sourceMask) {
		this.sourceMask = sourceMask;
	}
	public String getDestinationAddress() {
		return destinationAddress;
	}
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	public int getDestinationMask() {
		return destinationMask;
	}
	public void setDestinationMask(int destinationMask) {
		this.destinationMask = destinationMask;
	}
	public String getInInterface() {
		return inInterface;
	}
	public void setInInterface(String inInterface) {
		this.inInterface = inInterface;
	}
	public String getOutInterface() {
		return outInterface;
	}
	public void setOutInterface(String outInterface) {
		this.outInterface = outInterface;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getSourcePort() {
		return sourcePort;
	}
	public void setSourcePort(String sourcePort) {
		this.sourcePort = sourcePort;
	}
	public String getDestinationPort() {
		return destinationPort;
	}
	public void setDestinationPort(String destinationPort) {
		this.destinationPort = destinationPort;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * Parcelable requires this CREATOR to rebuild instances on the receiving side.
	 * createFromParcel delegates to the Parcel constructor, and newArray supplies typed arrays.
	 */
	public final static Creator<IptableRule> CREATOR = new Creator<IptableRule>() {

		@Override
		public IptableRule[] newArray(int size) {
			return new IptableRule[size];
		}

		@Override
		public IptableRule createFromParcel(Parcel source) {
			return new IptableRule(source);
		}
	};
	

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	public IptableRule(Parcel in)
	{
		// readString/writeString round-trip null strings as null, so unset fields survive the
		// trip.
		sourceAddress = in.readString();
		sourceMask = in.readInt();
		destinationAddress = in.readString();
		destinationMask = in.readInt();
		protocol = in.readString();
		inInterface = in.readString();
		outInterface =in.readString();
		sourcePort = in.readString();
		destinationPort = in.readString();
		action = in.readInt();
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the Parcel constructor above.
		dest.writeString(sourceAddress);
		dest.writeInt(sourceMask);
		dest.writeString(destinationAddress);
		dest.writeInt(destinationMask);
		dest.writeString(protocol);
		dest.writeString(inInterface);
		dest.writeString(outInterface);
		dest.writeString(sourcePort);
		dest.writeString(destinationPort);
		dest.writeInt(action);
	}

	
}
