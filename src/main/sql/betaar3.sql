-- The database that the clientdata servlet writes to: one row per site record.
CREATE DATABASE IF NOT EXISTS betaar3;
USE betaar3;
CREATE TABLE IF NOT EXISTS clientlist (
  iAccessCode VARCHAR(255),
  typeOfSite VARCHAR(255),
  ownerName VARCHAR(255),
  masonName VARCHAR(255),
  address VARCHAR(255),
  city VARCHAR(255),
  state VARCHAR(255),
  email VARCHAR(255),
  phoneNumber VARCHAR(255),
  contractorNmae VARCHAR(255),
  engineerName VARCHAR(255),
  testType VARCHAR(255),
  testDate DATETIME
);
