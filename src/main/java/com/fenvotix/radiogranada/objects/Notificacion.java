/*
 * Holds one notification: its text, summary, timestamp string, code and expiry calendar, all set
 * through setters after the no-argument constructor. Instances can be passed through a Parcel, but
 * writeToParcel writes only the text and the Parcel constructor reads only the text. An object
 * rebuilt by CREATOR therefore has null summary, timestamp, code and expiry.
 */
package com.fenvotix.radiogranada.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

public class Notificacion implements Parcelable
{
	private String textoNotificacion,resumenNotificacion;
	private String timestamp;
	private String codNotificacion;
	private GregorianCalendar fechaCaducidadNotificacion;

	public Notificacion(){}

	public String getCodNotificacion() {
		return codNotificacion;
	}

	public String getTextoNotificacion()
	{
		return textoNotificacion;
	}

	public void setTextoNotificacion(String textoNotificacion)
	{
		this.textoNotificacion = textoNotificacion;
	}

	public GregorianCalendar getFechaCaducidadNotificacion()
	{
		return fechaCaducidadNotificacion;
	}

	public void setFechaCaducidadNotificacion(GregorianCalendar fechaCaducidadNotificacion)
	{
		this.fechaCaducidadNotificacion = fechaCaducidadNotificacion;
	}

	public String getResumenNotificacion() {
		return resumenNotificacion;
	}

	public void setResumenNotificacion(String resumenNotificacion) {
		this.resumenNotificacion = resumenNotificacion;
	}

	public String getTimestampNotificacion() {
		return timestamp;
	}

	public void setTimestampNotificacion(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setCodNotificacion(String string) {
		this.codNotificacion=string;
		
	}

	@Override
	public int describeContents() {
		  // Returns 0 because the parcel form holds no file descriptors.
		  return 0;
	}

	 // Called to write object in to the parcel.
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		  // Writing values to a parcel.
		  dest.writeString(this.textoNotificacion );
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; any field added to one must be
	 * added to the other at the same position.
	 */
	public Notificacion(Parcel in)
	{
		 // Reads values
		this.textoNotificacion = in.readString();
	}
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel; it is
	 * declared with the raw Creator type.
	 */
	public static final Parcelable.Creator CREATOR

            = new Parcelable.Creator() {

 

        public Notificacion createFromParcel(Parcel in) {

            return new Notificacion(in);

        }

 

        public Notificacion[] newArray(int size) {

            return new Notificacion[size];

        }

    };

}
