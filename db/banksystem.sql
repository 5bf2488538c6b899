DROP DATABASE IF EXISTS banksystem;
CREATE DATABASE banksystem;
USE banksystem;

CREATE TABLE customer (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  username VARCHAR(100) NOT NULL
) ENGINE=InnoDB;

CREATE TABLE account (
  id INT NOT NULL PRIMARY KEY,
  balance DECIMAL(12,2) NOT NULL,
  customer_id INT NOT NULL,
  FOREIGN KEY (customer_id) REFERENCES customer(id)
) ENGINE=InnoDB;

INSERT INTO customer (id, name, username) VALUES
  (1, 'Ada Lovelace', 'ada'),
  (2, 'Alan Turing', 'alan'),
  (3, 'Grace Hopper', 'grace');

INSERT INTO account (id, balance, customer_id) VALUES
  (1, 250.00, 2),
  (2, 7200.50, 1),
  (3, 1300.00, 1),
  (4, 9800.00, 3);
