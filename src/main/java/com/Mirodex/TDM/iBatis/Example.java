/*
 * Runs a round trip through iBatis SQL maps. It loads the SqlMapClient and inserts a Person with
 * id 1. It then reads that Person back, updates it and deletes it. Finally it queries again,
 * prints Hey! if a row still comes back, and then prints Yup.
 */
package com.Mirodex.TDM.iBatis;

import com.Mirodex.TDM.Workspace;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class Example {

  private final static Logger logWriter = Logger.getLogger(Workspace.class.getName());

  public static void main(String[] args) {

    SqlMapClient sqlMap = null;
    try {
      sqlMap = MyAppSqlMapConfig.getSqlMapInstance();
    } catch (Exception e) {
      logWriter.error("Failure loading SqlMapConfig file - do you have folder in classpath? " + e);
      // Without a client nothing below can run, so the process exits with status -1.
      System.exit(-1);
    }

    try {
      Integer personPk = new Integer(1);
      Person newPerson = new Person();
      newPerson.setId(1);
      newPerson.setFirstName("Alex");
      newPerson.setLastName("Sample");
      newPerson.setBirthDate(null);
      newPerson.setHeightInMeters(1.83);
      newPerson.setWeightInKilograms(86.36);
      // An insert failure is caught here so the read, update and delete still run.
      try {
	sqlMap.insert("insertPerson", newPerson);
      } catch (SQLException sql) {
	System.out.println("Sql exception " + sql);
      }

      Person person = (Person) sqlMap.queryForObject("getPerson", personPk);
      sqlMap.update("updatePerson", person);
      sqlMap.delete("deletePerson", person);
      Person gone = (Person) sqlMap.queryForObject("getPerson", personPk);
      if (gone != null) {
        System.out.println("Hey!");
      }
      System.out.println("Yup");
    } catch (SQLException sql) {
      System.out.println("Sql exception " + sql);
    }

  }

}
