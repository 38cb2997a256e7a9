package ua.od.restretail.fastfood;

import java.io.Serializable;

/**
 * Description for interface, parameters and keyboard
 */
public class KeyDialog implements Serializable {

	/**
	 * Instances travel as Serializable intent extras, so field changes must keep this id in step.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Identifies cod for item list choice and keyboard
     */
    private Integer cod = 0;
    /**
     * Identifies item quantity for keyboard
     */
    private Integer kolvo = 0;
    /**
     * Identifies price for keyboard
     */
	private String price = null;
	/**
	 * Identifies name for keyboard 
	 */
	private String nominal = null;
	/**
	 * Identifies text for description  
	 */
	private String mesg = null;
	/**
	 * Identifies description format
	 */
	private Boolean format = false;
	/**
	 * Identifies description food pics
	 */
	private Integer kolUp=0;

	/**
	 * Imitaion of intent for dialog keyboard 
	 * @param cod - cod Dialog for handling
	 * @param nominal - nominal for value UP
	 * @param price - price for keyboard
	 * @param kolvo - quantity for keyboard
	 * @param format - format
	 * @param mesg - message
	 * @param kolUp - pic quantity
	 */
	public KeyDialog(Integer cod, String nominal, String price, Integer kolvo, Boolean format, String mesg, Integer kolUp) {
		this.cod = cod;
		this.kolvo = kolvo;
		this.nominal = nominal;
		this.price = price;
		this.mesg = mesg;
		this.format = format;
		this.kolUp = kolUp;
	}

	public Integer getCodDialog() {
		return cod;
	}

	public Integer getKolDialog() {
		return kolvo;
	}

	public String getPriceDialog() {
		return price;
	}

	public String getNameDialog() {
		return nominal;
	}

	public Boolean getFormatDialog() {
		return format;
	}

	public String getMesgDialog() {
		return mesg;
	}

	public Integer getKolUpDialog() {
		return kolUp;
	}
	

}
