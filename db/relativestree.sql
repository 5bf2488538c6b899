DROP DATABASE IF EXISTS relativestree;
CREATE DATABASE relativestree;
USE relativestree;

CREATE TABLE parents (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  birth DATETIME NOT NULL
) ENGINE=InnoDB;

INSERT INTO parents (id, name, birth) VALUES
  (442, 'Maria Novak', '1931-03-14 08:00:00'),
  (443, 'Josef Novak', '1929-11-02 14:30:00'),
  (444, 'Anna Novak', '1958-06-21 06:15:00');
