-- Seed data for the stand-in store admin server (stubs/java/adminstub/AdminServer.java).
-- The server runs it on an empty H2 database in MSSQLServer mode, with GETUTCDATE added.
-- Dates are set relative to now, so the store always has orders today and last year.

CREATE TABLE Config (CompanyName VARCHAR(100), CurrencySymbol VARCHAR(20));
-- AccessKey A marks an administrator; PasswordSetDate starts the three months a password lasts.
CREATE TABLE Customers (CustomerID INT PRIMARY KEY, EmailAddress VARCHAR(100), Password VARCHAR(20),
    PasswordSetDate DATETIME, AccessKey VARCHAR(1));
-- Every password an administrator has had, the current one included.
CREATE TABLE PasswordHistory (CustomerID INT, Password VARCHAR(20));
CREATE TABLE Orders (OrderID INT PRIMARY KEY, CustomerID INT, OrderDate DATETIME, PaymentAmount DECIMAL(12, 2));
-- Status is AUTHORIZED until the payment is captured, then CAPTURED.
CREATE TABLE Payments (PaymentID INT IDENTITY PRIMARY KEY, OrderID INT, TransactionID VARCHAR(20),
    Amount DECIMAL(12, 2), Status VARCHAR(10));
-- A key with no OrderID is still in the pool.
CREATE TABLE ProductKeys (ProductKey VARCHAR(50) PRIMARY KEY, OrderID INT);
CREATE TABLE QueryBank (QB_ID INT IDENTITY PRIMARY KEY, QB_CustomerID INT, QB_Title VARCHAR(100), QB_Query VARCHAR(8000));

INSERT INTO Config VALUES ('Pinecone Supply Co.', '&pound;');

INSERT INTO Customers VALUES (1, 'admin@example.com', 'pine2024', GETUTCDATE(), 'A');
INSERT INTO Customers VALUES (2, 'shopper@example.com', 'shop2024', GETUTCDATE(), NULL);
INSERT INTO PasswordHistory VALUES (1, 'pine2024');

-- Two orders today, one earlier this month, one earlier this year, the same day last year and
-- one earlier last year; each earlier one only where it falls outside the shorter period.
INSERT INTO Orders VALUES (1001, 2, CAST(CAST(GETUTCDATE() AS DATE) AS DATETIME), 120.50);
INSERT INTO Orders VALUES (1002, 2, CAST(CAST(GETUTCDATE() AS DATE) AS DATETIME), 30.25);
INSERT INTO Orders SELECT 1003, 2, DATEADD(day, 1 - DAY(GETUTCDATE()), CAST(GETUTCDATE() AS DATE)), 200.00
    WHERE DAY(GETUTCDATE()) > 1;
INSERT INTO Orders SELECT 1004, 2, DATEADD(day, 1 - DAY_OF_YEAR(GETUTCDATE()), CAST(GETUTCDATE() AS DATE)), 1000.00
    WHERE MONTH(GETUTCDATE()) > 1;
INSERT INTO Orders VALUES (1005, 2, DATEADD(year, -1, CAST(CAST(GETUTCDATE() AS DATE) AS DATETIME)), 75.00);
INSERT INTO Orders SELECT 1006, 2, DATEADD(year, -1, DATEADD(day, 1 - DAY_OF_YEAR(GETUTCDATE()), CAST(GETUTCDATE() AS DATE))), 2500.00
    WHERE MONTH(GETUTCDATE()) > 1;

INSERT INTO Payments (OrderID, TransactionID, Amount, Status) VALUES (1001, 'TX1001', 120.50, 'AUTHORIZED');
INSERT INTO Payments (OrderID, TransactionID, Amount, Status) VALUES (1002, 'TX1002', 30.25, 'CAPTURED');

INSERT INTO ProductKeys VALUES ('PINE-7Q4K-22XM', NULL);
