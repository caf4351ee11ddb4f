-- Product Open Data tables read by ProductOpenDataUtils.lookupCode
-- (valid on PostgreSQL, MariaDB and H2)

CREATE TABLE opd_brand (
  bsin VARCHAR(6) PRIMARY KEY,
  brand_nm VARCHAR(255)
);

CREATE TABLE opd_gtin (
  gtin_cd VARCHAR(14) PRIMARY KEY,
  gtin_nm VARCHAR(255),
  m_oz DECIMAL(10,2),
  bsin_id VARCHAR(6),
  source VARCHAR(100)
);
