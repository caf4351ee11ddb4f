/*
 * Looks up a numeric product code in the opd_gtin table, joined with opd_brand for the brand name,
 * and maps the first matching row into a Barcode. Returns null when the code fails the text or
 * number check, when no row matches, or when anything in the query throws, which is logged rather
 * than rethrown.
 */
package com.selbeto.commons.barcode.utils;

import com.selbeto.commons.barcode.beans.Barcode;
import com.selbeto.commons.text.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProductOpenDataUtils {
  private static Log LOG = LogFactory.getLog(ProductOpenDataUtils.class);

  public static Barcode lookupCode(Connection db, String code) {
    if (StringUtils.hasText(code) && StringUtils.isNumber(code)) {
      try {
        PreparedStatement pst = db.prepareStatement(
            "SELECT gt.*, br.brand_nm FROM opd_gtin gt LEFT JOIN opd_brand br ON (gt.bsin_id = br.bsin) WHERE gtin_cd = ? ");
        pst.setString(1, code);
        ResultSet rs = pst.executeQuery();
        Barcode bc = new Barcode();
        // Only the first row is read; setting valid here is what the check after closing relies on
        // to tell a match from no match.
        if (rs.next()) {
          bc.setValid(true);
          String source = rs.getString("source");
          if (!StringUtils.hasText(source)) {
            source = "Product Open Data";
          }
          bc.setSource(source);
          bc.setNumber(rs.getString("gtin_cd"));
          bc.setName(rs.getString("gtin_nm"));
          double ounces = rs.getDouble("m_oz");
          // A NULL weight in the database must not become "0.0 oz"
          String measure = rs.wasNull() ? null : String.valueOf(ounces);
          if (StringUtils.hasText(measure)) {
            // A stored weight of 12 becomes the text "12.0 oz".
            bc.setUnit(measure + " oz");
          }
          bc.setBrand(rs.getString("brand_nm"));
        }
        rs.close();
        pst.close();
        // A Barcode with no matched row stays invalid and is turned into null.
        if (!bc.isValid()) {
          return null;
        } else {
          return bc;
        }
      } catch (Exception e) {
        LOG.error("lookupCode", e);
      }
    } else {
      LOG.warn("A numerical code is required");
    }
    return null;
  }
}
