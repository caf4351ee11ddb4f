/*
 * Mutable bean carrying one product lookup result from a barcode service to its caller. Every
 * field starts null or false and is filled through the setters. Callers read it back through the
 * matching getters. valid says whether the product was found. reason holds the service's message,
 * and the tests set it for found codes as well as unknown ones, so it is not an error flag.
 */
package com.selbeto.commons.barcode.beans;

/**
 * A product found by its barcode, and the service that found it
 */
public class Barcode {

  /**
   * Name of the service or data set the record came from, e.g. "openfoodfacts.org".
   */
  private String source = null;
  /**
   * Stays false until a service marks the lookup as found, so a bean left untouched reads as not
   * found.
   */
  private boolean valid = false;
  private String number = null;
  private String name = null;
  private String alias = null;
  private String brand = null;
  private String manufacturer = null;
  private String category = null;
  private String model = null;
  private String description = null;
  private String unit = null;
  /**
   * Held as text such as "3.49", so the bean does no rounding or currency parsing.
   */
  private String msrp = null;
  /**
   * Set for both found and unknown codes, e.g. "product found" or "Barcode not found"; check
   * valid, not reason, to tell them apart.
   */
  private String reason = null;

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getBrand() {
    return brand;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public String getMsrp() {
    return msrp;
  }

  public void setMsrp(String msrp) {
    this.msrp = msrp;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }
}
